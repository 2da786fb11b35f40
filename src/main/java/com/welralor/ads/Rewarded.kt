package com.welralor.ads

import kotlin.random.Random

/**
 * Escolhe, entre os anúncios do pool com formato recompensado, que rodam
 * hoje, ainda não instalados e prontos, um anúncio por peso. Sem candidato
 * algum, devolve GrantWithoutAd.
 */
fun planRewarded(
    pool: AdPool?,
    isReady: (Ad) -> Boolean,
    today: String,
    installed: Set<String>,
    random: Random
): RewardedPlan {
    // A null pool counts as no ads; isReady runs only for ads that pass the other checks.
    val candidates = pool?.ads.orEmpty().filter {
        it.formats.contains(AdFormat.REWARDED) &&
            it.runsOn(today) &&
            !it.alreadyInstalled(installed) &&
            isReady(it)
    }
    // When no ad is picked, the window is released without watching one.
    val picked = chooseWeighted(candidates, random) ?: return RewardedPlan.GrantWithoutAd
    return RewardedPlan.Show(picked, picked.rewardSeconds)
}
