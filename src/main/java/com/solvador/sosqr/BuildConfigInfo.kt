/*
 * Holds the app version name as a compile-time constant.
 */
package com.solvador.sosqr

object BuildConfigInfo {
    const val VERSAO = "0.1.6"
}
