package com.valrebex.player.core

/**
 * A flag as analytics payloads carry it: 1 or 0.
 */
fun Boolean.mapValue(): Int = if (this) 1 else 0
