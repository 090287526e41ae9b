/*
 * Lazily created single factory that maps a type string to a new client, stores it as the current
 * connection and records the type. Each getConnection call replaces the stored connection, except
 * "sugarsync", and getCurrentConnection returns whatever was stored last.
 */
package networkclient;

public class ConnectionFactoryImpl extends ConnectionFactory
{
    private static ConnectionFactoryImpl connectionFactoryImpl = null;
    private String type = "";
    private ConnectionFactoryImpl()
    {	
    }	
    public static ConnectionFactoryImpl getInstance()
    {
	if (connectionFactoryImpl == null)
	{
	    connectionFactoryImpl= new ConnectionFactoryImpl();
	}
	return connectionFactoryImpl;
    }
    public Connection getConnection(String type)
    {
	this.type = type;
	if (type != null && type.equals("dropbox"))
        {
	    connection = new ClientDropBox();
	}
	else if (type != null && type.equals("skydrive"))
        {
	    connection= new ClientSkyDrive();
	}
	else if (type != null && type.equals("sugarsync"))
        {
	    // no client for this type; the current connection is kept
	}
	else if (type != null && type.equals("ftp"))
        {
	    connection= new ClientFtp();
	}
	else
	{
	    // Any other type, null included, yields an SFTP client.
	    connection= new ClientSftp();
	}
	return connection;
    }
    public Connection getCurrentConnection()
    {
	return connection;
    }
    public String getType()
    {
	return type;
    }
}
