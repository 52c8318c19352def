package com.valleto.voicemountain.bean.request

class YFGCertificateRequest {
    /**
     * Holds four ID card strings, face and back plus their watermark variants, all starting empty.
     */
    var idCardFace: String = ""
    var idCardBack: String = ""
    var idCardFaceWatermark: String = ""
    var idCardBackWatermark: String = ""
}
