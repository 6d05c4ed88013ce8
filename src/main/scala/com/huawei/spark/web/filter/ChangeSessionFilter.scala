package com.huawei.spark.web.filter

import javax.servlet.{FilterChain, FilterConfig, ServletRequest, ServletResponse}
import javax.servlet.http.HttpServletRequest

/**
 * Filter that gives the request's session, when it has one, a new id; its attributes are kept.
 */
class ChangeSessionFilter extends javax.servlet.Filter {

  override def init(filterConfig: FilterConfig): Unit = {}

  override def doFilter(request: ServletRequest, response: ServletResponse,
      chain: FilterChain): Unit = {
    val httpRequest = request.asInstanceOf[HttpServletRequest]
    if (null != httpRequest.getSession(false)) {
      httpRequest.changeSessionId()
    }
    chain.doFilter(request, response)
  }

  override def destroy(): Unit = {}
}
