package NKC;

import java.util.ArrayList;
import java.util.List;

/**
 * TODO skeleton, filled in under its issue.
 */
public class Config {

    private final Controller controller;

    public Config(Controller control) {
        controller = control;
    }

    public void readConfigFile(String name) {
    }

    public void analyseConfig() {
    }

    public boolean hasErrors() {
        return false;
    }

    public String getErrorText() {
        return "";
    }

    public boolean hasWarnings() {
        return false;
    }

    public String getWarnText() {
        return "";
    }

    public void activateConfig() {
    }

    public List<String> getConfigFiles() {
        return new ArrayList<String>();
    }
}
