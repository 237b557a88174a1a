/*
 * Shows and edits two settings kept in the settings preferences file: the translation language and
 * the tap-to-reply flag. Each control is filled from Pref when the screen is created and writes
 * back as soon as the user changes it, so there is no save step.
 */
package com.bellaren.sstalk

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import com.bellaren.sstalk.utils.Pref
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage
import org.jetbrains.anko.selector
import java.util.Locale

/**
 * The language that messages are translated into, and whether a tapped smart reply is sent.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * The selector below lists the names in this same order, so the chosen index i maps straight
     * back to languages[i].
     */
    private val languages = FirebaseTranslateLanguage.getAllLanguages().toList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val languageButton = findViewById<Button>(R.id.default_language_button)
        showDefaultLanguage(languageButton)
        languageButton.setOnClickListener {
            selector("Translate messages into", languages.map { languageName(it) }) { _, i ->
                Pref.getSettingFile(this).edit().putInt("default_translation_language", languages[i]).apply()
                showDefaultLanguage(languageButton)
            }
        }

        val tapToReply = findViewById<CheckBox>(R.id.tap_to_reply_checkbox)
        tapToReply.isChecked = Pref.isTapToReply(this)
        tapToReply.setOnCheckedChangeListener { _, b -> Pref.isTapToReply(this, b) }
    }

    private fun languageName(language: Int) =
        Locale(FirebaseTranslateLanguage.languageCodeForLanguage(language)).displayLanguage

    private fun showDefaultLanguage(button: Button) {
        button.text = "Translate messages into: " +
                if (Pref.getSettingFile(this).contains("default_translation_language"))
                    languageName(Pref.getDefaultLanguage(this)) else "not set"
    }
}
