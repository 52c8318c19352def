/*
 * Holds one bank card record as a serializable data class and derives two display values from it:
 * a hex colour chosen by bank code and a decoded logo URL.
 */
package com.valleto.voicemountain.bean

import android.net.Uri
import android.text.TextUtils
import java.io.Serializable

data class BankcardBean(
        var id: Int? = null,
        var bankName: String? = null,
        var bankCard: String? = null,
        var bankLogo: String? = null,
        var bankCode: String? = null,
        var province: String? = null,
        var city: String? = null
): Serializable{

    /**
     * 获取用户银行卡默认颜色
     */
    val cardColor: String? get(){
        // Default used when bankCode is null or matches no listed code, so the getter never
        // returns null.
        var color = "#EC963E"
        bankCode?.let {
            // Several codes share a colour; "1020000" and "3060000" both give "#C95363".
            when(bankCode){
                "3010000" -> color = "#32639E"
                "3030000" -> {
                    when (bankCode) {
                        "3030000" -> color = "#EC963E"
                    }
                }
                "3050000" -> color = "#549C77"
                "3060000" -> color = "#C95363"
                "3080000" -> color = "#C95363"

                "1009999" -> color = "#549C77"
                "1020000" -> color = "#C95363"
                "1030000" -> color = "#549C77"
                "1040000" -> color = "#C95363"
                "1050000" -> color = "#32639E"
            }
        }
        return color
    }

    /**
     * 获取用户银行图标url
     *
     * @return String
     */
    val bankLogoUrl: String get(){
        // A null or empty bankLogo yields an empty string; otherwise Uri.decode turns
        // percent-escapes back into characters.
        if (TextUtils.isEmpty(this.bankLogo)) {
            return ""
        }else{
            return Uri.decode(bankLogo)
        }
    }
}
