/*
 * Callback through which each detected block's info is handed on.
 */
package com.lanvenex.blockcanary;

import android.content.Context;

import com.lanvenex.blockcanary.internal.BlockInfo;

interface BlockInterceptor {

    void onBlock(Context context, BlockInfo blockInfo);

}
