/*
 * Holds a single non-null value so it can travel through an RxJava stream as one item.
 */
package com.valleto.voicemountain.service.process

class NotNullData<T:Any>(var t: T)
