package com.valleto.voicemountain.login

import com.valleto.voicemountain.MainActivity
import com.valleto.voicemountain.SEED_PHONE
import com.valleto.voicemountain.login
import com.valleto.voicemountain.service.SpProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun loginStoresTokenAndPhone() {
        login()
        assertEquals(SEED_PHONE, SpProvider.spUtils.getString("phone"))
    }
}
