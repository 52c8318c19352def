/*
 * Masks account strings and names for display.
 */
package com.valleto.voicemountain.ext

import android.text.TextUtils

/**
 * 获取脱敏后的字符串
 */
fun String.getSafeAccountStr(): String{
    val sb = StringBuilder()
    if(this.contains("@")){
        val temp = this.split("@")
        if(temp.size>=2){
            if(temp[0].length>3){
                sb.append(temp[0].substring(0,3))
                sb.append("****")
            }else{
                sb.append(temp[0])
            }
            sb.append("@")
            sb.append(temp[1])
        }
    }else{
        // "13812345678" becomes "138****5678". Strings shorter than three give just "****", and
        // lengths three to seven end after the stars.
        if(this.length>=3){
            sb.append(this.substring(0,3))
        }
        sb.append("****")
        if(this.length>7){
            sb.append(this.substring(7))
        }
    }
    return sb.toString()
}


/**
 * 判断字符串是否为空
 */
fun String.isEmpty(): Boolean{
    return TextUtils.isEmpty(this)
}

/**
 * 获取脱敏后的姓名
 */
fun String.getSafeNameStr(): String{
    // "Zhang" becomes "Z**", and one-character or empty names are returned as is.
    if(this.length<=1){
        return this
    }
    val firstName = this.substring(0,1)
    return "$firstName**"
}
