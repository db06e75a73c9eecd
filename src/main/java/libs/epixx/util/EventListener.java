package libs.epixx.util;

/**
 * Marker interface of every listener that receives the library's events.
 */
public interface EventListener
{
}
