/*
 * Drives the module end to end as a script. It hosts the module with a printer for events, runs
 * its lifecycle, and calls its functions before and after a headset appears and its SCO link is
 * broadcast as connected, printing each answer. All calls share Robolectric's one AudioManager, so
 * their order decides what each prints.
 */
package com.melrinex.btaudio

import android.bluetooth.BluetoothDevice
import android.media.AudioManager
import expo.modules.kotlin.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: hosts the module as Expo does, on Robolectric's Android, then calls it as the app's
 * JavaScript would and prints each answer and event. The test run skips it; the README runs it.
 */
@RunWith(RobolectricTestRunner::class)
class BtAudioExample {
  @Test
  fun run() {
    val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
    val definition = hostModule { name, body -> println("event $name $body") }.definition()
    fun call(name: String) = println("$name() -> ${definition.functions.getValue(name)()}")
    fun callAsync(name: String) = definition.asyncFunctions.getValue(name)(Promise { println("$name() -> $it") })

    println("module ${definition.name}, events ${definition.events}")
    // OnCreate comes first so that the later SCO and ACL broadcasts are printed as events.
    definition.onCreate()
    println("-- no headset")
    call("getConnectedDevice")
    call("isScoOn")
    println("-- a headset is connected")
    plugHeadset(audio, "Melrinex Headset")
    call("getConnectedDevice")
    // With a headset present the start waits, so its answer prints only after the SCO connect
    // broadcast below.
    callAsync("startListening")
    println("(the headset's SCO link comes up)")
    broadcast(scoIntent(AudioManager.SCO_AUDIO_STATE_CONNECTED))
    call("isScoOn")
    broadcast(aclIntent(BluetoothDevice.ACTION_ACL_CONNECTED, "Melrinex Headset"))
    callAsync("stopListening")
    definition.onDestroy()
    println("module destroyed")
  }
}
