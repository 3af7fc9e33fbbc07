// Stand-in for the management SDK's base runtime fault, which may carry the fault that caused it.
package com.vmware.vim.binding.vmodl;

public class RuntimeFault extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Throwable faultCause;

    public RuntimeFault(String message, Throwable faultCause) {
        super(message);
        this.faultCause = faultCause;
    }

    public Throwable getFaultCause() {
        return faultCause;
    }
}
