package ch.galvovel.logpsychoanalyst;

/**
 * A virtual host served by an application found on a service location. It is a data source whose
 * source name contains the virtual host's domain; the application that found it knows where its
 * logs are and gives them through getLogInputStreams.
 */
public abstract class VirtualHost extends DataSource {
}
