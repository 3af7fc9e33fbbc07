// Stand-in for the management SDK's type context. The stand-in admin client needs no type
// registry, so there is nothing to set up.
package com.vmware.vim.vmomi.core.types;

public class VmodlContext {

    public static void initContext(String[] packages, boolean strict) {
    }
}
