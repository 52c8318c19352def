package com.valleto.voicemountain.mine

import com.valleto.voicemountain.bean.*
import com.valleto.voicemountain.service.DataProvider
import android.graphics.drawable.TransitionDrawable
import android.widget.ImageView
import com.bumptech.glide.load.resource.drawable.GlideDrawable

/** The logged-in user's profile as the server answers it now. */
fun serverUser(): UserInfoBean = DataProvider.dataService.userInfo().blockingFirst().data

/** Glide has put a loaded picture here (fading in from the placeholder, or at once from its cache). */
fun ImageView.loaded() = drawable is GlideDrawable || drawable is TransitionDrawable
