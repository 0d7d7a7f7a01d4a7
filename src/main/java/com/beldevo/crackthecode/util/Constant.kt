/*
 * Shared-preference keys and a default value used across the app. Each key is prefixed with the
 * package and object path.
 */
package com.beldevo.crackthecode.util

object Constant {
    const val KEY_BEST_HOUR = "com.beldevo.crackthecode.util.Constant.KEY_BEST_HOUR"
    const val DEFAULT_BEST_HOUR = 10

    const val KEY_RATED_APP = "com.beldevo.crackthecode.util.Constant.KEY_RATED_APP"
    const val KEY_PLAYED_GAME_COUNT = "com.beldevo.crackthecode.util.Constant.KEY_PLAYED_GAME_COUNT"
}
