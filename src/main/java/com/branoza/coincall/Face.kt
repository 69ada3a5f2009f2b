/*
 * The two sides of the coin, each carrying its display label.
 */
package com.branoza.coincall

enum class Face(val label: String) { HEADS("正面"), TAILS("反面") }
