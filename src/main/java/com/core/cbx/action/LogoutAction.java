/*
 * Ends the current user's session and login when ActionDispatcher runs a Logout context.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.Logout;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.session.SessionUtil;

public class LogoutAction extends BaseAction<Logout> {

    @Override
    protected void process(Logout actionContext) throws ActionException {
        // Session info is cleared first, then AuthenticationUtil ends the login.
        SessionUtil.setCurrentUserSessionInfo(null);
        AuthenticationUtil.logout();
    }
}
