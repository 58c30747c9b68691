package com.melrinex.btaudio

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Bluetooth SCO (kulaklık/mic) köprüsü.
 *
 * Adım 1: cihaz tespiti — hangi BT cihazı "bağlı" ve SCO açık mı?
 * Adım 2: SCO açma.
 * Adım 3: SCO state değişimini JS'e gönder (onScoState olayı).
 */
class BtAudioModule : Module() {
  private val main = Handler(Looper.getMainLooper())
  private var receiver: BroadcastReceiver? = null
  private var pendingStart: Promise? = null
  private var startTimeout: Runnable? = null
  private var wantSco = false

  private val context get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()
  private val audio get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  override fun definition() = ModuleDefinition {
    Name("MelrinexBtAudio")

    // Olaylar: SCO açık/kapalı değişim + BT cihaz bağla/koparma.
    Events("onScoState", "onDeviceChange")

    OnCreate {
      try { registerReceiver() } catch (_: Throwable) {}
    }
    OnDestroy {
      try { unregisterReceiver() } catch (_: Throwable) {}
      try { releaseSco() } catch (_: Throwable) {}
    }

    // Bağlı Bluetooth ses cihazının adı ve türü (yoksa null).
    Function("getConnectedDevice") { connectedDevice() }

    // Şu an SCO (mikrofon) açık mı?
    Function("isScoOn") { isScoConnected() }

    /**
     * Bluetooth dinlemeyi aç; SCO açılırsa true ile çözülür.
     */
    AsyncFunction("startListening") { promise: Promise ->
      try { registerReceiver() } catch (_: Throwable) {}
      wantSco = true

      // Both early returns happen before the audio mode is touched.
      if (isScoConnected()) { promise.resolve(true); return@AsyncFunction }
      // An A2DP-only device still counts here, so the SCO handshake is attempted.
      if (connectedDevice() == null) { promise.resolve(false); return@AsyncFunction }

      // HFP handshake başlangıcı
      try {
        val a = audio
        a.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // Kulağından/bluetoothtan giden sesin mikrofonu kullanması için
          // SCO türünde cihazı aktif (communication) cihaz olarak seç
          val sco = a.availableCommunicationDevices
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
          if (sco != null) a.setCommunicationDevice(sco)
        }
        @Suppress("DEPRECATION")
        a.startBluetoothSco()
      } catch (e: Exception) {
        // On failure no promise is parked and no timeout is posted.
        promise.resolve(false); return@AsyncFunction
      }

      // SCO açılmasını bekle (ACTION_SCO_AUDIO_STATE_UPDATED ile gelir)
      pendingStart?.resolve(false)
      startTimeout?.let { main.removeCallbacks(it) }
      pendingStart = promise
      // After 5000 ms, whoever is still waiting gets the SCO state as it is then. Clearing
      // pendingStart first means the promise is resolved once, whether the timeout or the
      // broadcast comes first.
      val timeout = Runnable {
        val pending = pendingStart
        pendingStart = null
        pending?.resolve(isScoConnected())
      }
      startTimeout = timeout
      main.postDelayed(timeout, 5000)
    }

    /** Bluetooth dinlemeyi kapat */
    AsyncFunction("stopListening") {
      releaseSco()
    }

  }

  // ─── Tespit ───

  private fun connectedDevice(): Map<String, String>? {
    val a = try { audio } catch (_: Throwable) { return null }
    // An SCO input is preferred over an A2DP output; with neither, the result is null.
    val sco = a.getDevices(AudioManager.GET_DEVICES_INPUTS)
      .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
    if (sco != null) return mapOf("name" to sco.productName.toString(), "type" to "sco")
    val a2dp = a.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
    if (a2dp != null) return mapOf("name" to a2dp.productName.toString(), "type" to "a2dp")
    return null
  }

  private fun isScoConnected(): Boolean {
    val a = try { audio } catch (_: Throwable) { return false }
    // From API 31 the communication device is checked first, then the older flag is used as a
    // fallback.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val comm = a.communicationDevice
      if (comm?.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true
    }
    @Suppress("DEPRECATION")
    return a.isBluetoothScoOn
  }

  // ─── SCO yaşam döngüsü ───

  private fun releaseSco() {
    // Any waiting start is answered with false before teardown. Each later step has its own try,
    // so one failure still lets the mode go back to MODE_NORMAL.
    wantSco = false
    startTimeout?.let { main.removeCallbacks(it) }
    startTimeout = null
    pendingStart?.resolve(false)
    pendingStart = null
    val a = try { audio } catch (_: Throwable) { null }
    if (a != null) {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) a.clearCommunicationDevice()
      } catch (_: Throwable) {}
      try {
        @Suppress("DEPRECATION")
        a.stopBluetoothSco()
      } catch (_: Throwable) {}
      try {
        @Suppress("DEPRECATION")
        a.isBluetoothScoOn = false
      } catch (_: Throwable) {}
      try {
        a.mode = AudioManager.MODE_NORMAL
      } catch (_: Throwable) {}
    }
  }

  // ─── Sistem olayları (SCO state + BT bağlı/çıkan) ───

  private fun registerReceiver() {
    // This guard makes repeat calls from OnCreate and startListening harmless. A failed
    // registration leaves receiver null, so the next startListening tries again.
    if (receiver != null) return
    val r = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
          AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED -> {
            // A missing extra gives -1, which matches no branch.
            val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
            when (state) {
              // A connect broadcast cancels the timeout, turns the SCO flag on if a start asked
              // for SCO, and answers the waiting start with true.
              AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                startTimeout?.let { main.removeCallbacks(it) }
                startTimeout = null
                @Suppress("DEPRECATION")
                if (wantSco) audio.isBluetoothScoOn = true
                pendingStart?.resolve(true)
                pendingStart = null
                sendEvent("onScoState", mapOf("connected" to true))
              }
              // A disconnect turns the SCO flag off and emits the event. A waiting start is left
              // for the timeout or releaseSco to resolve.
              AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                @Suppress("DEPRECATION")
                audio.isBluetoothScoOn = false
                sendEvent("onScoState", mapOf("connected" to false))
              }
            }
          }
          BluetoothDevice.ACTION_ACL_CONNECTED,
          BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
            val connected = intent.action == BluetoothDevice.ACTION_ACL_CONNECTED
            // Falls back to the generic name when the extra is missing or reading the name throws.
            val name = try {
              @Suppress("DEPRECATION")
              intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.name
            } catch (_: Throwable) { null } ?: "Bluetooth cihaz"
            sendEvent("onDeviceChange", mapOf("connected" to connected, "name" to name))
          }
        }
      }
    }
    val filter = IntentFilter().apply {
      addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
      addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
      addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
    }
    ContextCompat.registerReceiver(context, r, filter, ContextCompat.RECEIVER_EXPORTED)
    receiver = r
  }

  private fun unregisterReceiver() {
    receiver?.let {
      try { context.unregisterReceiver(it) } catch (_: Throwable) {}
    }
    // Cleared even if unregistering throws, so a later register makes a new receiver.
    receiver = null
  }
}
