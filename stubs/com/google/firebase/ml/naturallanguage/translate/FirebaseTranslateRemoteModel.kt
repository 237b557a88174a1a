// Stand-in for Firebase ML Kit's FirebaseTranslateRemoteModel: names a translation model by language.
package com.google.firebase.ml.naturallanguage.translate

class FirebaseTranslateRemoteModel(val language: Int)
