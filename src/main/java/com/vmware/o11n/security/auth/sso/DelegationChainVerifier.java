package com.vmware.o11n.security.auth.sso;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;

/**
 * Handed in by the host, optionally: tells which solutions and delegation chains are trusted with
 * administrator rights.
 */
public interface DelegationChainVerifier {

    boolean checkComponentRegistryOwners(PrincipalId principal);

    boolean isTrusted(SamlToken token);
}
