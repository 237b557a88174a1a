/*
 * Receives the detected language code of a message and prepares a translator from that language
 * into the user's default language from Pref. It then requests the set of downloaded translation
 * models and passes the translator, the language's display name and the source language id to
 * TranslatedModelListener, which decides whether a download is needed.
 */
package com.bellaren.sstalk

import android.util.Log
import android.view.View
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.Pref
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.ml.common.modeldownload.FirebaseModelManager
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions
import java.util.Locale

internal class TranslateLanguageListener(val activity: MessageActivity, val itemView: View, val model: Models.MessageModel) : OnSuccessListener<String> {

    override fun onSuccess(languageCode: String) {
        Log.d("MessageActivity", "translateMessage: language = $languageCode")
        // falls back to English as the source language when the code is not supported
        val sourceLanguage = FirebaseTranslateLanguage.languageForLanguageCode(languageCode) ?: FirebaseTranslateLanguage.EN
        val opts = FirebaseTranslatorOptions.Builder().setSourceLanguage(sourceLanguage).setTargetLanguage(Pref.getDefaultLanguage(activity.context)).build()
        // The display name comes from the raw detected code, so it names the detected language
        // even when translation falls back to English.
        val sourceLocale = Locale(languageCode)
        val languageName = sourceLocale.displayLanguage

        val firebaseTranslator = FirebaseNaturalLanguage.getInstance().getTranslator(opts)

        // check if the language is downloaded
        FirebaseModelManager.getInstance().getDownloadedModels(FirebaseTranslateRemoteModel::class.java)
                .addOnSuccessListener(TranslatedModelListener(this, firebaseTranslator, languageName, sourceLanguage))

    }

}
