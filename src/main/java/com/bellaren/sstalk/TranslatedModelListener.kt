/*
 * Handles the set of translation models already on the device and either uses the translator
 * straight away or downloads its models first. Translation proceeds through
 * MessageActivity.onTranslatorDownloaded once both the default target language and the source
 * language are present, or after downloadModelIfNeeded succeeds. A failed download shows its
 * message as a toast.
 */
package com.bellaren.sstalk

import android.util.Log
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator
import com.bellaren.sstalk.utils.Pref

internal class TranslatedModelListener(private val parent: TranslateLanguageListener, private val firebaseTranslator: FirebaseTranslator, private val languageName: String, private val sourceLanguage: Int) : OnSuccessListener<Set<FirebaseTranslateRemoteModel>> {

    override fun onSuccess(firebaseTranslateRemoteModels: Set<FirebaseTranslateRemoteModel>) {

        var isModelDownloaded = false

        for (firebaseTranslateRemoteModel in firebaseTranslateRemoteModels) {
            // The default language from Pref is looked for in the set, the source language below.
            if (firebaseTranslateRemoteModel.language == Pref.getDefaultLanguage(parent.activity.context)) {
                isModelDownloaded = true
                break
            }
        }
        // Both models must be in the set; e.g. target present but source missing still takes the
        // download branch.
        if (isModelDownloaded && firebaseTranslateRemoteModels.any { it.language == sourceLanguage }) {
            // Model downloaded
            Log.d("MessageActivity", "translateMessage: Translator Model is available")
            parent.activity.onTranslatorDownloaded(parent.itemView, parent.model, firebaseTranslator,languageName)
        } else {
            // Model not found, download first
            val translationHeading = "Downloading files for $languageName"
            // While downloading, the heading goes into the right bubble's translation view for the
            // user's own messages and into the left one for others.
            if (parent.activity.myUID == parent.model.from) {
                val rt = parent.itemView.findViewById<TextView>(R.id.bubble_right_translation)
                rt.text = translationHeading
            } else {
                val lt = parent.itemView.findViewById<TextView>(R.id.bubble_left_translation)
                lt.text = translationHeading
            }
            // On success, the same translator is handed to the activity as in the
            // already-downloaded branch.
            firebaseTranslator.downloadModelIfNeeded()
                    .addOnSuccessListener {
                        Log.d("MessageActivity", "translateMessage: translator downloaded")
                        parent.activity.onTranslatorDownloaded(parent.itemView, parent.model, firebaseTranslator,languageName)
                    }
                    .addOnFailureListener { e -> Toast.makeText(parent.activity, e.localizedMessage, Toast.LENGTH_SHORT).show() }
        }
    }
}
