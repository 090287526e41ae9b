/*
 * Base type holding the connection its factory last created.
 */
package networkclient;

public abstract class ConnectionFactory
{
    Connection connection = null;
 
}
