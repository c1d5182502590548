package com.belrozo.ganhuo.api

/** 业务异常：携带错误信息（服务端 msg 等） */
class ApiException(message: String) : Exception(message)
