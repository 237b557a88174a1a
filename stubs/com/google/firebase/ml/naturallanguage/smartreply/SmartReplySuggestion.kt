// Stand-in for Firebase ML Kit's SmartReplySuggestion: one suggested reply.
package com.google.firebase.ml.naturallanguage.smartreply

class SmartReplySuggestion(val text: String)
