// Stand-ins for the cluster's single-sign-on adapter filters, a sign-in service that is not
// rebuilt here: each one passes every request on.
package com.huawei.hadoop.adapter.sso

import javax.servlet.{Filter, FilterChain, FilterConfig, ServletRequest, ServletResponse}

abstract class PassOnFilter extends Filter {
  override def init(filterConfig: FilterConfig): Unit = {}

  override def doFilter(request: ServletRequest, response: ServletResponse,
      chain: FilterChain): Unit = chain.doFilter(request, response)

  override def destroy(): Unit = {}
}

class HttpServletRequestWrapperFilterWrapper extends PassOnFilter

class HadoopSingleSignOutFilter extends PassOnFilter

class LogoutFilter extends PassOnFilter

class MaxRequestsFilter extends PassOnFilter

class SpnegoFilterForYARN extends PassOnFilter

class Cas20AuthenticationFilterWrapper extends PassOnFilter

class Cas20ProxyReceivingTicketValidationFilterWrapper extends PassOnFilter
