package com.bellaren.sstalk.utils

import android.content.ComponentName
import android.content.IntentFilter
import android.service.chooser.ChooserTarget
import android.service.chooser.ChooserTargetService

/**
 * Supplies direct share targets to the system chooser for share intents.
 */
class ShareIntentChooserService : ChooserTargetService() {

    /**
     * Each ChooserTarget carries a title, an icon, a score and the ComponentName
     * used for the Intent.
     */
    override fun onGetChooserTargets(
        targetActivityName: ComponentName?,
        matchedFilter: IntentFilter?
    ): MutableList<ChooserTarget> {
        // no targets are supplied yet, so the returned list stays empty
        val targets = mutableListOf<ChooserTarget>()

        // Each target is rebuilt with identical fields; an empty input yields an empty mutable
        // list, which the chooser takes as no direct-share targets from this service.
        return targets.map {
            ChooserTarget(
                it.title,
                it.icon,
                it.score,
                it.componentName,
                it.intentExtras
            )
        }.toMutableList()
    }

}
