// Stand-in for the management SDK's system error fault, which carries a reason.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class SystemError extends RuntimeFault {

    private static final long serialVersionUID = 1L;

    private final String reason;

    public SystemError(String message, String reason) {
        super(message, null);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
