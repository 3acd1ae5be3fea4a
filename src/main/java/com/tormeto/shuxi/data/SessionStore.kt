/*
 * Holds the account JWT and open token in an encrypted preferences file that is opened once per
 * store instance. Save and clear touch both keys in one edit, so the two credentials change
 * together.
 */
package com.tormeto.shuxi.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

// 登录凭证的本机安全存储（AndroidX Security Crypto EncryptedSharedPreferences）。
// 存两项：
//   * open_token  —— 开放通道用的令牌；
//   * account_jwt —— 账号 JWT。
// 空白值按未保存处理。
class SessionStore(context: Context) {

    /**
     * Any exception from opening the encrypted file is thrown from the constructor.
     */
    private val prefs: SharedPreferences = encrypted(context)

    fun openToken(): String? = prefs.getString(KEY_OPEN, null)?.takeIf { it.isNotBlank() }

    fun accountJwt(): String? = prefs.getString(KEY_JWT, null)?.takeIf { it.isNotBlank() }

    /** 一次提交同时写入 JWT 与 open token。 */
    fun save(jwt: String, openToken: String) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after save already sees the new tokens.
        prefs.edit()
            .putString(KEY_JWT, jwt)
            .putString(KEY_OPEN, openToken)
            .apply()
    }

    /** 同时清除 JWT 与 open token。 */
    fun clear() {
        prefs.edit()
            .remove(KEY_JWT)
            .remove(KEY_OPEN)
            .apply()
    }

    private companion object {
        const val KEY_JWT = "account_jwt"
        const val KEY_OPEN = "open_token"
    }

    private fun encrypted(context: Context): SharedPreferences {
        // 主密钥由 Keystore 派生，加密后只能本机解开；AES256-SIV 加密 key、AES256-GCM 加密 value。
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        // The file name must stay stable, because a different name opens a fresh, empty store.
        return EncryptedSharedPreferences.create(
            "shuxi_session",
            masterKey,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
}
