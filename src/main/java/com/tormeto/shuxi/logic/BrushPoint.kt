/*
 * One point as x and y floats plus a radius, with value equality over all three.
 */
package com.tormeto.shuxi.logic

data class BrushPoint(val x: Float, val y: Float, val radius: Float)
