/* Stand-in for the platform: the plugins of one view, in the order they were added. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.IFormView;

public class FormViewPluginProxy {
    private final IFormView view;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    public FormViewPluginProxy(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(view);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Runs the event on every plugin. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }
}
