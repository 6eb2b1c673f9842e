/*
 * Stand-in for LiquidCore's JavaScript date class (the code names it e_2; see JSValue): a script
 * Date at a time in milliseconds since the epoch.
 */
package org.liquidplayer.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class e_2 extends JSObject {

    public e_2(JSContext context, Long time) {
        super(context, newDate(context, time));
    }

    private static Scriptable newDate(JSContext context, Long time) {
        Context cx = JSContext.enter();
        try {
            return cx.newObject(context.getScope(), "Date", new Object[] { (double)time.longValue() });
        } finally {
            JSContext.exit();
        }
    }

    public Long getTime() {
        return (long)Context.toNumber(((Scriptable)mValue).getDefaultValue(Number.class));
    }
}
