/*
 * Turns connection-state changes for a guest session into terminal handling and user-facing
 * dialogs. handleStateChange rewrites a Declined state as a Terminated one through toTerminated
 * and stores it with set, while a Terminated state goes to handleTerminalState, which moves to the
 * EDT and runs ProcessTerminalState there. processConnectionCode must run on the EDT and picks one
 * dialog, or none, for each connection code, calling onClose either directly or through the
 * dialog. Several message keys and texts come from decryptString, which decodes entries of a
 * string table that the companion unpacks when the class loads and caches after first use.
 */
package com.intellij.cwm.connection.frontend.split

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.exception.UnableToConnectException
import com.jetbrains.thinclient.connection.state.IdeConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The coroutine scope is handed unchanged to IdeConnectionState; this class keeps no other state
 * of its own besides name.
 */
internal class CwmConnectionState(
  cs: CoroutineScope,
) : IdeConnectionState(cs) {
  /**
   * Built once, at construction, from a decoded prefix followed by the current client session's
   * id, so a current session must exist when the object is created; processConnectionCode also
   * puts it at the start of its error text for unhandled codes.
   */
  override val name: String =
    "${decryptString(1537404069, -1537403133, 110562585512804L.toInt())}${ClientSessionsUtil.getCurrentSession(application).clientId.value}"

  /**
   * Only Declined and Terminated states get handling; a Declined state is not shown directly but
   * stored as its Terminated equivalent.
   */
  override suspend fun handleStateChange(state: ConnectionStateKind) {
    when (state) {
      is ConnectionStateKind.Declined -> set(state.toTerminated())
      is ConnectionStateKind.Terminated -> handleTerminalState(state.exitCode, state.message)
      else -> {} // ignore other states
    }
  }

  /**
   * Suspends the caller until ProcessTerminalState, built from this state, the exit code and the
   * message, has run as the withContext block.
   */
  suspend fun handleTerminalState(exitCode: Int, message: String?) {
    // ModalityState.any() lets the block run on the EDT even while a modal dialog is open, instead
    // of waiting for it to close.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement(),
                ProcessTerminalState(this, exitCode, message))
  }

  /**
   * onClose is called directly for cancel and disconnect, passed to every GuestNotifications
   * dialog, and never called for OK, LAUNCHED_IN_OTHER_PROCESS or TWO_CLIENTS_DIFFERENT_NEW_UI.
   */
  internal fun processConnectionCode(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    // Shared salt for every decryptString call in this method; toInt() keeps only the low 32 bits
    // of the Long.
    val stringKey = 81478262671925L

    // Checked before any branch, so even codes that show nothing fail when called off the EDT.
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      ConnectionCode.OK, ConnectionCode.LAUNCHED_IN_OTHER_PROCESS -> {
        // no error dialog
      }
      ConnectionCode.USER_CANCELED, ConnectionCode.CLIENT_DISCONNECTED -> {
        // just close, no error dialog
        onClose?.invoke()
      }
      ConnectionCode.GUEST_LIMIT_REACHED -> {
        GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      }
      // The two bundle messages are the dialog's message and title, in that order; onClose is not
      // passed here, so the caller gets no close callback for this code.
      ConnectionCode.TWO_CLIENTS_DIFFERENT_NEW_UI -> {
        Messages.showErrorDialog(
          PlatformFrontendSplitBundle.message(decryptString(-1561907722, 1561915749, stringKey.toInt())),
          PlatformFrontendSplitBundle.message(decryptString(-1561907727, -1561915296, stringKey.toInt()))
        )
      }
      ConnectionCode.NO_RETRIES_LEFT_EXIT_CODE -> {
        GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      }
      ConnectionCode.SESSION_NOT_FOUND -> {
        // SESSION_NOT_FOUND is the only branch that requires a message: null throws
        // IllegalArgumentException before any dialog appears.
        requireNotNull(message) { decryptString(-1561907728, -1561906320, stringKey.toInt()) }
        GuestNotifications.showSessionNotFoundDialog(message, onClose)
      }
      ConnectionCode.CONNECTION_DECLINED -> {
        GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      }
      ConnectionCode.FREE_SESSION_ENDED -> {
        GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      }
      ConnectionCode.KICKED_BY_HOST -> {
        GuestNotifications.showKickedByHostDialog(onClose = onClose)
      }
      ConnectionCode.HOST_SESSION_ENDED -> {
        GuestNotifications.showSessionEndedByHostDialog(message = message, onClose = onClose)
      }
      ConnectionCode.HOST_EXIT -> {
        GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      }
      ConnectionCode.UNEXPECTED_ERROR,
      ConnectionCode.CONNECTION_PROBLEM,
        -> {
        // A null message falls back to a generic bundle text, so the error dialog always has text
        // to show.
        val errorMessage = message ?: CodeWithMeCommonBundle.message(decryptString(-1561907725, 1561912583, stringKey.toInt()))
        GuestNotifications.showCwmErrorDialog(errorMessage, onClose = onClose)
      }
      else -> error("$name${decryptString(-1561907726, 1561890351, stringKey.toInt())}$connectionCode")
    }
  }

  /**
   * Each known decline reason gives a pair of connection code and the userVisibleMessage of a
   * matching UnableToConnectException.Declined; the pair is then destructured into a Terminated
   * state that carries the code's numeric value.
   */
  private fun ConnectionStateKind.Declined.toTerminated(): ConnectionStateKind.Terminated {
    val stringKey = 20574900980763L
    return when (reason) {
      ConnectionDeclineReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to
        UnableToConnectException.Declined(ConnectionDeclineReason.UserDeclined).userVisibleMessage
      ConnectionDeclineReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to
        UnableToConnectException.Declined(ConnectionDeclineReason.GuestLimitReached).userVisibleMessage
      ConnectionDeclineReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to
        UnableToConnectException.Declined(ConnectionDeclineReason.OtherControllerLaunched).userVisibleMessage
      ConnectionDeclineReason.HostExit -> ConnectionCode.HOST_EXIT to
        UnableToConnectException.Declined(ConnectionDeclineReason.HostExit).userVisibleMessage
      else -> error(decryptString(2007657427, 2007634148, stringKey.toInt()) + reason)
    }.let { (code, message) -> ConnectionStateKind.Terminated(code.value, message) }
  }

  /**
   * encodedStrings is filled when the companion initializes; decodedStrings starts empty and fills
   * one slot per first decryptString call for that slot.
   */
  private companion object {
    // packed string table, unpacked once when the class is loaded
    private val encodedStrings: Array<String?> = unpackStrings()

    // cache of already decrypted strings, indexed like encodedStrings
    private val decodedStrings: Array<String?> = arrayOfNulls(9)

    /**
     * Walks two packed blobs one after another; each produced string is XOR-unmasked and interned,
     * and at most nine may be produced, since result holds nine slots.
     */
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(9)
      var count = 0
      var blob = "\u004b\u0043\u0017\u00c9\u0083\u003e\u00e9\u008e\u00e7\u00d3\u007e\u00df\u0033\u00de\u0015\u006e\u009d\u005e\u008e\u0004\u00ba\u00bc\u0067\u0032\u0070\u0081\u0001\u0049\u0024\u0041\u0035\u00da\u005f\u00c1\u000e\u00fe\u0020\u0007\u00d9\u0036\u006a\u00b8\u0024\u0035\u0065\u00cd\u0052\u008f\u0001\u0066\u00e6\u0027\u00bf\u0068\u00c9\u003e\u0085\u003e\u0058\u0012\u00c6\u0070\u00a0\u000c\u00d2\u0029\u0056\u0055\u0002\u00c1\u0084\u0021\u00d2\u009f\u00bd\u003c\u00dc\u00fe\u00cb\u008c\u00a1\u0061\u00c2\u008e\u0039\u0028\u004d\u006b\u0071\u00fc\u00b9\u0000\u002a\u0060\u0023\u00a6\u00fd\u003b\u000b\u0045\u0002\u0078\u00ab\u009a\u00d1\u0059\u0027\u0026\u00a3\u004a\u007f\u00b0\u007d\u00fb\u006b\u0099\u00c5\u0039\u002c\u0063\u0086\u00c9\u004b\u00b0\u0097\u00cc\u00dc\u0016\u0034\u0035\u0059\u009b\u0012\u00bd\u0076\u00f9\u00dd\u003e\u0095\u00c5\u0019\u009b\u00fb\u009e\u003b\u00ca\u001b\u00e4\u007b\u0066\u007f\u0064\u00dc\u003d\u005b\u00a3\u00c6\u00f1\u00fe\u001c\u0057\u0052\u00a5\u00a7\u0021\u0097\u0005\u00c7\u005d\u008f\u00f7\u000f\u0072\u00e0"
      var blobLength = blob.length
      // Only the first chunk of each blob has a fixed length (2 here, 30 for the second blob);
      // every later chunk reads its length from a prefix char.
      var chunkLength = 2
      // Starts at -1 because the loop increments offset first; for the first chunk that lands on
      // 0, and later it steps past the length-prefix char.
      var offset = -1
      var secondBlob = false
      while (true) {
        // The blob key is combined with a mask cycling every seven positions, e.g. position 0 of
        // the first blob uses 123 xor 81 = 42.
        val key = if (secondBlob) 114 else 123
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        var i = 0
        do {
          val mask = when (i % 7) {
            0 -> 81
            1 -> 90
            2 -> 127
            3 -> 28
            4 -> 29
            5 -> 8
            else -> 89
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
          i++
        } while (i < chars.size)
        result[count++] = String(chars).intern()
        // Moves offset onto the next chunk's length char, or to the blob end when no chunk
        // remains.
        offset += chunkLength
        if (offset < blobLength) {
          // each following chunk is prefixed by its length
          chunkLength = blob[offset].code
          continue
        }
        // After the second blob is used up, the loop ends; otherwise the first blob's end swaps in
        // the second blob and resets length, offset and key.
        if (secondBlob) {
          break
        }
        blob = "\u003a\u00c5\u0026\u0099\u00b4\u005f\u00e9\u0095\u006d\u0066\u00ac\u009c\u00cb\u00de\u005e\u00f7\u004e\u0053\u00c7\u0060\u0058\u00f5\u006c\u0075\u0026\u002b\u0018\u0044\u00bd\u002c\u001b\u0058\u000d\u00f8\u0011\u0068\u0087\u00d6\u0021\u00fd\u00d3\u003d\u0038\u0051\u004a\u00e3\u0062\u009a\u0006\u001e\u00cc\u0044\u00a8\u007f\u005e\u00f7\u00bd\u00ca"
        blobLength = blob.length
        chunkLength = 30
        offset = -1
        secondBlob = true
      }
      return result
    }

    /**
     * Maps index and salt to a table slot, returns the cached string when present, and otherwise
     * decodes the packed entry with two rolling byte keys before caching and returning it.
     */
    fun decryptString(index: Int, key: Int, salt: Int): String {
      // The slot must land in 0..8 or the array access throws; the caller's index, the salt and
      // the constant together decide it.
      val slot = (index xor salt xor 0x67c0) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      // The low byte of the entry's first char picks a seed from a fixed 256-value table; the
      // first char is still decoded like every other char below.
      val seed = when (chars[0].code and 0xff) {
        0 -> 103
        1 -> 207
        2 -> 6
        3 -> 27
        4 -> 98
        5 -> 88
        6 -> 51
        7 -> 68
        8 -> 123
        9 -> 59
        10 -> 133
        11 -> 245
        12 -> 150
        13 -> 40
        14 -> 138
        15 -> 69
        16 -> 159
        17 -> 248
        18 -> 90
        19 -> 186
        20 -> 58
        21 -> 204
        22 -> 24
        23 -> 109
        24 -> 228
        25 -> 247
        26 -> 131
        27 -> 222
        28 -> 220
        29 -> 43
        30 -> 9
        31 -> 29
        32 -> 82
        33 -> 113
        34 -> 252
        35 -> 38
        36 -> 104
        37 -> 12
        38 -> 164
        39 -> 206
        40 -> 176
        41 -> 223
        42 -> 173
        43 -> 236
        44 -> 73
        45 -> 72
        46 -> 167
        47 -> 54
        48 -> 157
        49 -> 130
        50 -> 211
        51 -> 23
        52 -> 251
        53 -> 21
        54 -> 194
        55 -> 44
        56 -> 8
        57 -> 154
        58 -> 65
        59 -> 7
        60 -> 137
        61 -> 48
        62 -> 238
        63 -> 151
        64 -> 111
        65 -> 145
        66 -> 126
        67 -> 120
        68 -> 155
        69 -> 13
        70 -> 118
        71 -> 229
        72 -> 114
        73 -> 100
        74 -> 45
        75 -> 208
        76 -> 146
        77 -> 57
        78 -> 205
        79 -> 122
        80 -> 75
        81 -> 34
        82 -> 185
        83 -> 121
        84 -> 99
        85 -> 218
        86 -> 86
        87 -> 139
        88 -> 116
        89 -> 0
        90 -> 81
        91 -> 50
        92 -> 174
        93 -> 25
        94 -> 84
        95 -> 106
        96 -> 203
        97 -> 250
        98 -> 95
        99 -> 35
        100 -> 39
        101 -> 233
        102 -> 5
        103 -> 97
        104 -> 119
        105 -> 55
        106 -> 201
        107 -> 74
        108 -> 244
        109 -> 221
        110 -> 60
        111 -> 153
        112 -> 182
        113 -> 235
        114 -> 214
        115 -> 168
        116 -> 117
        117 -> 52
        118 -> 91
        119 -> 17
        120 -> 246
        121 -> 188
        122 -> 56
        123 -> 209
        124 -> 61
        125 -> 249
        126 -> 192
        127 -> 127
        128 -> 240
        129 -> 179
        130 -> 3
        131 -> 226
        132 -> 253
        133 -> 47
        134 -> 105
        135 -> 171
        136 -> 177
        137 -> 107
        138 -> 231
        139 -> 85
        140 -> 242
        141 -> 26
        142 -> 70
        143 -> 76
        144 -> 77
        145 -> 16
        146 -> 187
        147 -> 42
        148 -> 30
        149 -> 160
        150 -> 196
        151 -> 172
        152 -> 83
        153 -> 189
        154 -> 87
        155 -> 197
        156 -> 149
        157 -> 93
        158 -> 144
        159 -> 129
        160 -> 10
        161 -> 62
        162 -> 63
        163 -> 216
        164 -> 31
        165 -> 33
        166 -> 78
        167 -> 255
        168 -> 15
        169 -> 184
        170 -> 230
        171 -> 198
        172 -> 14
        173 -> 115
        174 -> 178
        175 -> 165
        176 -> 183
        177 -> 18
        178 -> 41
        179 -> 147
        180 -> 232
        181 -> 210
        182 -> 66
        183 -> 79
        184 -> 243
        185 -> 124
        186 -> 215
        187 -> 19
        188 -> 241
        189 -> 143
        190 -> 190
        191 -> 71
        192 -> 227
        193 -> 101
        194 -> 80
        195 -> 92
        196 -> 141
        197 -> 132
        198 -> 36
        199 -> 112
        200 -> 37
        201 -> 234
        202 -> 142
        203 -> 195
        204 -> 148
        205 -> 162
        206 -> 135
        207 -> 20
        208 -> 224
        209 -> 191
        210 -> 108
        211 -> 225
        212 -> 161
        213 -> 136
        214 -> 156
        215 -> 175
        216 -> 4
        217 -> 213
        218 -> 46
        219 -> 96
        220 -> 110
        221 -> 49
        222 -> 28
        223 -> 152
        224 -> 202
        225 -> 239
        226 -> 22
        227 -> 199
        228 -> 212
        229 -> 180
        230 -> 169
        231 -> 89
        232 -> 128
        233 -> 166
        234 -> 102
        235 -> 64
        236 -> 181
        237 -> 237
        238 -> 134
        239 -> 67
        240 -> 32
        241 -> 2
        242 -> 53
        243 -> 170
        244 -> 254
        245 -> 158
        246 -> 200
        247 -> 11
        248 -> 163
        249 -> 125
        250 -> 140
        251 -> 94
        252 -> 217
        253 -> 219
        254 -> 1
        else -> 193
      }
      val mixed = key xor salt
      // Both start keys are bytes of key xor salt minus the seed, wrapped into 0..255: a low byte
      // of 5 with seed 10 gives -5, then 251.
      var evenKey = (mixed and 0xff) - seed
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd-position key uses the second byte of the mixed value instead of the low byte.
      var oddKey = ((mixed and 0xffff) ushr 8) - seed
      if (oddKey < 0) {
        oddKey += 256
      }
      // even and odd positions use separate rolling keys
      for (i in chars.indices) {
        val ch = chars[i]
        if (i % 2 == 0) {
          chars[i] = (ch.code xor evenKey).toChar()
          // Rotates the key right by 3 bits within one byte and XORs in the just-decoded char, so
          // each char's key depends on the chars before it at the same parity; a key of 1 rotates
          // to 32.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (ch.code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Caching the interned result means every later call for the same slot returns the same
      // instance without decoding again.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
