package com.bellaren.sstalk

import com.bellaren.sstalk.utils.FirebaseUtils

class ChatLoader(val setup: MediaSetup): (UserProfileActivity) -> Unit {
    /**
     * Loads the profile or group picture by isGroup, then listens to the chat ordered by reverse
     * timestamp until the screen is destroyed; p1 is not used.
     */
    override fun invoke(p1: UserProfileActivity) {
        if(!setup.activity.isGroup)
            FirebaseUtils.loadProfilePic(setup.activity.context,
                    setup.activity.targetUID,
                    setup.activity.findViewById(R.id.user_profile_imageview)
            )
        else
            FirebaseUtils.loadGroupPic(setup.activity.context,
                    setup.activity.targetUID,
                    setup.activity.findViewById(R.id.user_profile_imageview)
            )
        setup.activity.listen(FirebaseUtils.ref.getChatRef(setup.activity.myUID,
                setup.activity.targetUID)
                .orderByChild(FirebaseUtils.KEY_REVERSE_TIMESTAMP), ChatMessagesListener(this))
        }
}
