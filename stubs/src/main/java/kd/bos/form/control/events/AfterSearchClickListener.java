/* Stand-in for the platform: hears a finished search of a filter container. */
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent evt);
}
