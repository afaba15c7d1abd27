/* Stand-in for the platform: hears clicks on buttons and fields. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
