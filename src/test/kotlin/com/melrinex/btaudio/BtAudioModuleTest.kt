/*
 * Hosts the module the way Expo would, from its JSON config, and checks it on Robolectric's
 * Android. Top-level helpers fake what the phone reports: named audio devices, ACL and SCO
 * broadcasts, and a plugged headset. broadcast runs the main looper so receivers finish before the
 * next assertion. Each test gets a fresh module whose events collect into a list, sets up the fake
 * AudioManager, then calls functions by their JS names.
 */
package com.melrinex.btaudio

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** Expo's part: creates the module that expo-module.config.json names and hands it the application. */
fun hostModule(onEvent: (String, Map<String, Any?>) -> Unit): Module {
  // The path is read relative to the working directory, so tests must run from the folder holding
  // expo-module.config.json.
  val config = JSONObject(File("expo-module.config.json").readText())
  // Only the first class listed under android.modules is used; a missing key or empty array throws
  // JSONException.
  val name = config.getJSONObject("android").getJSONArray("modules").getString(0)
  // Needs a public no-argument constructor; the context and event sink are set here, before any
  // caller asks for definition().
  return (Class.forName(name).getDeclaredConstructor().newInstance() as Module).apply {
    appContext.reactContext = RuntimeEnvironment.getApplication()
    appContext.onEvent = onEvent
  }
}

/** A device as the phone reports it, named through its audio port. */
fun audioDevice(type: Int, name: String): AudioDeviceInfo =
  AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
    // The builder is given only the type, so the name is written by reflection into mName of the
    // device's port object mPort.
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(it, "mPort"), "mName", name)
  }

/**
 * A null name leaves EXTRA_DEVICE out entirely, which is how the tests reach the module's fallback
 * device name.
 */
fun aclIntent(action: String, name: String?): Intent = Intent(action).apply {
  if (name != null) putExtra(BluetoothDevice.EXTRA_DEVICE,
    ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName(name) })
}

fun scoIntent(state: Int): Intent =
  Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state)

fun broadcast(intent: Intent) {
  RuntimeEnvironment.getApplication().sendBroadcast(intent)
  // sendBroadcast only queues delivery; idling the main looper runs the receivers now, so the
  // caller's next check sees their effect.
  shadowOf(Looper.getMainLooper()).idle()
}

/** A headset as the phone reports it: an SCO input that can be the communication device. */
fun plugHeadset(audio: AudioManager, name: String): AudioDeviceInfo {
  val sco = audioDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, name)
  // The headset is both an input, which getConnectedDevice prefers, and a candidate communication
  // device, which startListening selects; outputs are left untouched.
  shadowOf(audio).setInputDevices(listOf(sco))
  shadowOf(audio).setAvailableCommunicationDevices(listOf(sco))
  return sco
}

@RunWith(RobolectricTestRunner::class)
class BtAudioModuleTest {
  /**
   * JUnit makes a new instance per test and Robolectric a new application, so the audio state and
   * the event list start empty each time.
   */
  private val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  private val definition = hostModule { name, body -> events += name to body }.definition()

  /**
   * getValue throws NoSuchElementException for a name the module did not register.
   */
  private fun call(name: String) = definition.functions.getValue(name)()

  /**
   * Collects every resolve in order, so an empty list means still waiting and a single element
   * shows the call was answered exactly once.
   */
  private fun callAsync(name: String) = mutableListOf<Any?>().also { answers ->
    definition.asyncFunctions.getValue(name)(Promise { answers += it })
  }

  /**
   * Moves the main looper's clock forward and runs whatever falls due, which is how the module's
   * timeout gets to fire.
   */
  private fun waitFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun connectedDevicePrefersScoInputOverA2dpOutput() {
    // With no device the answer is null; an A2DP output gives type a2dp, and an added SCO input
    // then wins over it.
    assertNull(call("getConnectedDevice"))
    shadowOf(audio).setOutputDevices(listOf(audioDevice(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Speaker")))
    assertEquals(mapOf("name" to "Speaker", "type" to "a2dp"), call("getConnectedDevice"))
    plugHeadset(audio, "Headset")
    assertEquals(mapOf("name" to "Headset", "type" to "sco"), call("getConnectedDevice"))
  }

  @Test
  fun scoIsOnThroughCommunicationDeviceOrLegacyFlag() {
    // Either an SCO communication device or the deprecated isBluetoothScoOn flag counts as on.
    assertEquals(false, call("isScoOn"))
    audio.setCommunicationDevice(plugHeadset(audio, "Headset"))
    assertEquals(true, call("isScoOn"))
    audio.clearCommunicationDevice()
    @Suppress("DEPRECATION")
    audio.isBluetoothScoOn = true
    assertEquals(true, call("isScoOn"))
  }

  @Test
  fun startListeningOpensScoAndTheConnectBroadcastAnswersOnce() {
    val sco = plugHeadset(audio, "Headset")
    val answers = callAsync("startListening")
    // Starting with a headset switches to communication mode and selects the headset before any
    // answer arrives.
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    assertEquals(sco, audio.communicationDevice)
    // Only a CONNECTED state answers; the DISCONNECTED one leaves the promise waiting.
    broadcast(scoIntent(AudioManager.SCO_AUDIO_STATE_DISCONNECTED))
    assertEquals(emptyList<Any?>(), answers)
    broadcast(scoIntent(AudioManager.SCO_AUDIO_STATE_CONNECTED))
    // Waiting past the 5000 ms timeout shows it adds no second answer after the connect.
    waitFor(5000)
    assertEquals(listOf(true), answers)
  }

  @Test
  fun startListeningAnswersAtOnceWithoutTouchingTheMode() {
    // With no device at all the answer is false at once; with the SCO flag already set it is true
    // at once, and the mode stays normal in both cases.
    assertEquals(listOf(false), callAsync("startListening"))
    @Suppress("DEPRECATION")
    audio.isBluetoothScoOn = true
    assertEquals(listOf(true), callAsync("startListening"))
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }

  @Test
  fun aSecondStartAnswersTheFirstAndTimesOutWithTheScoState() {
    // An A2DP output alone is enough for startListening to wait, unlike the case with no device.
    shadowOf(audio).setOutputDevices(listOf(audioDevice(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Speaker")))
    val first = callAsync("startListening")
    val second = callAsync("startListening")
    // The second start answers the first with false and takes over the wait.
    assertEquals(listOf(false), first)
    // The timeout is 5000 ms: at 4999 ms the second start is still unanswered, and one more
    // millisecond gives false.
    waitFor(4999)
    assertEquals(emptyList<Any?>(), second)
    waitFor(1)
    // The link never came up: the timeout answers false, and only the connect turns SCO on.
    assertEquals(listOf(false), second)
    assertEquals(false, call("isScoOn"))
    broadcast(scoIntent(AudioManager.SCO_AUDIO_STATE_CONNECTED))
    assertEquals(true, call("isScoOn"))
    // A DISCONNECTED broadcast turns SCO off again with no start pending.
    broadcast(scoIntent(AudioManager.SCO_AUDIO_STATE_DISCONNECTED))
    assertEquals(false, call("isScoOn"))
  }

  @Test
  fun stopListeningAnswersTheWaitingStartAndRestoresAudio() {
    plugHeadset(audio, "Headset")
    val start = callAsync("startListening")
    // Stop answers the pending start with false, and only once, even after the 5000 ms timeout has
    // passed.
    callAsync("stopListening")
    waitFor(5000)
    assertEquals(listOf(false), start)
    // Stop undoes what start set: no communication device, SCO flag off and normal mode.
    assertNull(audio.communicationDevice)
    @Suppress("DEPRECATION")
    assertEquals(false, audio.isBluetoothScoOn)
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }

  @Test
  fun broadcastsAfterOnCreateBecomeEvents() {
    // Once onCreate has run, each broadcast becomes one event in arrival order; an ACL intent
    // without a device reports the module's fallback name.
    definition.onCreate()
    broadcast(scoIntent(AudioManager.SCO_AUDIO_STATE_CONNECTED))
    broadcast(scoIntent(AudioManager.SCO_AUDIO_STATE_DISCONNECTED))
    broadcast(aclIntent(BluetoothDevice.ACTION_ACL_CONNECTED, "Headset"))
    broadcast(aclIntent(BluetoothDevice.ACTION_ACL_DISCONNECTED, null))
    assertEquals(listOf(
      "onScoState" to mapOf("connected" to true),
      "onScoState" to mapOf("connected" to false),
      "onDeviceChange" to mapOf("connected" to true, "name" to "Headset"),
      "onDeviceChange" to mapOf("connected" to false, "name" to "Bluetooth cihaz"),
    ), events)
  }

  @Test
  fun theRegisteredModuleIsNamedAndFallsSilentAfterOnDestroy() {
    assertEquals("MelrinexBtAudio", definition.name)
    definition.onCreate()
    plugHeadset(audio, "Headset")
    val start = callAsync("startListening")
    // onDestroy answers the pending start with false and silences the receivers, so the later
    // connect gives no event and no second answer.
    definition.onDestroy()
    broadcast(scoIntent(AudioManager.SCO_AUDIO_STATE_CONNECTED))
    assertEquals(listOf(false), start)
    assertEquals(emptyList<Any>(), events)
  }
}
