// Stand-in for Firebase Authentication's FirebaseUser: the signed-in user's id and phone number.
package com.google.firebase.auth

class FirebaseUser internal constructor(val uid: String, val phoneNumber: String)
