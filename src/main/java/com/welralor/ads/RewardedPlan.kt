package com.welralor.ads

/**
 * O que licenciar pra abrir a recompensada de uma janela: o anúncio
 * escolhido e a bonificação oferecida. GrantWithoutAd é o caso sem
 * anúncio algum servível.
 */
sealed interface RewardedPlan {
    /** Abre a recompensada de [ad]; ao completar, concede [seconds]. */
    data class Show(val ad: Ad, val seconds: Int) : RewardedPlan

    /** Sem anúncio servível agora: a janela libera sem assistir. */
    data object GrantWithoutAd : RewardedPlan
}
