/*
 * Exposes a shared array of eight percent-wrapped DTF marker strings, numbered one to eight.
 */
package constants;

public interface DtfMarkers {

    String[] dtfMarkers = new String[]{
            "%_DTF1_%",
            "%_DTF2_%",
            "%_DTF3_%",
            "%_DTF4_%",
            "%_DTF5_%",
            "%_DTF6_%",
            "%_DTF7_%",
            "%_DTF8_%"
    };

}
