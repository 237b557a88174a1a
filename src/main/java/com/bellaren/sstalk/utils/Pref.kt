package com.bellaren.sstalk.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage

object Pref {

    fun getSettingFile(context: Context): SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun isTapToReply(context: Context) = getSettingFile(context).getBoolean("tap_to_reply", false)

    fun isTapToReply(context: Context, tapToReply: Boolean) =
        getSettingFile(context).edit().putBoolean("tap_to_reply", tapToReply).apply()

    /** The language that messages are translated into, English until one is chosen. */
    fun getDefaultLanguage(context: Context) =
        getSettingFile(context).getInt("default_translation_language", FirebaseTranslateLanguage.EN)

    /** The link of each saved profile picture, to tell when it changed. */
    object Profile {
        private fun file(context: Context) = context.getSharedPreferences("profile_urls", Context.MODE_PRIVATE)

        fun isProfileUrlSame(context: Context, uid: String, url: String) = file(context).getString(uid, null) == url

        fun setProfileUrl(context: Context, uid: String, url: String) = file(context).edit().putString(uid, url).apply()
    }
}
