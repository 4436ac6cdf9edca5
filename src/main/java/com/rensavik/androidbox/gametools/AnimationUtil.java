/*
 * Static helpers that load a view animation from a resource id with the given Context and start it
 * on a view. The overloads differ only in how they set fill-after and the repeat count before the
 * animation starts.
 */
package com.rensavik.androidbox.gametools;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimationUtil {
    /**
     * The repeat value goes to setRepeatCount, so 0 plays the animation once and 2 plays it three
     * times.
     */
    public static void loadanim(View v,int repeat,boolean isfillafter,Context ctx,int AnimOfv){
        Animation anim = AnimationUtils.loadAnimation(ctx, AnimOfv);
        anim.setFillAfter(isfillafter);
        anim.setRepeatCount(repeat);
        v.startAnimation(anim);

    }
    public static void loadanim(View v,boolean isfillafter,Context ctx,int AnimOfv){
        Animation anim = AnimationUtils.loadAnimation(ctx, AnimOfv);
        anim.setFillAfter(isfillafter);
        v.startAnimation(anim);

    }
    /**
     * Fill-after is forced to true, so the view keeps the animation's end state.
     */
    public static void loadanim(View v,Context ctx,int AnimOfv){
        Animation anim = AnimationUtils.loadAnimation(ctx, AnimOfv);
        anim.setFillAfter(true);
        v.startAnimation(anim);

    }
    /**
     * Fill and repeat stay exactly as the resource declares them.
     */
    public static void loadanimAsDefined(View v,Context ctx,int AnimOfv){
        Animation anim = AnimationUtils.loadAnimation(ctx, AnimOfv);

        v.startAnimation(anim);

    }
}
