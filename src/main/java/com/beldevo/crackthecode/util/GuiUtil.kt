/*
 * Small view helpers: a one-shot fade-in on a view, and a color lookup by resource name.
 */
package com.beldevo.crackthecode.util

import android.content.Context
import android.view.View
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat

object GuiUtil{

    fun playClickAnimationFor(context: Context, view : View){
        view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in))
    }

    /**
     * Resolves the color resource named key followed by value, so key "c" with value 2 looks up
     * "c2"; an unknown name gives identifier 0.
     */
    fun getColorBy(context:Context, key:String, value:Int) = ContextCompat.getColor(context,
        context.resources.getIdentifier(key+value,"color",context.packageName))


}
