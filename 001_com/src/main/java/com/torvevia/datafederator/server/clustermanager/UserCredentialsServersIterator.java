package com.torvevia.datafederator.server.clustermanager;

import com.torvevia.datafederator.server.legacycore.User;
import com.torvevia.datafederator.spi.cluster.ClusterServerInfo;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class helps for the resolution of user credentials, by creating for each
 * ClusterServerInfo object obtained from an original Iterator the same object
 * with the user name and password used to connect replaced.
 */
public class UserCredentialsServersIterator implements Iterator<ClusterServerInfo> {

    /**
     * The source of iteration.
     */
    private Iterator<ClusterServerInfo> servers;

    /**
     * The user name.
     */
    private String userName;

    /**
     * The password.
     */
    private String password;

    /**
     * Creates a new instance using the specified servers iterator and user.
     * @param servers the source of iteration.
     * @param user the user.
     */
    UserCredentialsServersIterator(Iterator<ClusterServerInfo> servers, User user) {
        this.servers = servers;
        // The password is read from the credential named "password"; whatever that lookup returns
        // is later passed to setProperty in next.
        this.userName = user.getName();
        this.password = user.getCredential("password");
    }

    /**
     * Creates a new instance using the specified servers iterator, user name
     * and password.
     * @param servers the source iterator.
     * @param userName the user name.
     * @param password the password.
     */
    protected UserCredentialsServersIterator(Iterator<ClusterServerInfo> servers, String userName, String password) {
        this.servers = servers;
        this.userName = userName;
        this.password = password;
    }

    /**
     * Returns true if there are more servers to iterate on.
     * @return true if the original iterator has more servers to iterate on.
     */
    public boolean hasNext() {
        // Iteration length is exactly that of the wrapped iterator, and an empty source yields no
        // servers.
        return servers.hasNext();
    }

    /**
     * Returns the next server in the list, replacing the
     * original user name and password by the one of the user.
     * @return the next server in the underlying servers iterator.
     */
    public ClusterServerInfo next() {
        ClusterServerInfo server = servers.next();
        // The source properties are copied rather than modified, so the server objects from the
        // original iterator keep their own credentials.
        Properties userProps = copyProperties(server.getConnectionProperties());
        // These two keys overwrite any user and password already present in the copied connection
        // properties.
        userProps.setProperty("user", userName);
        userProps.setProperty("password", password);
        // A new object is built for each call; name, locality, activity and URL are taken
        // unchanged from the original server.
        return new ClusterServerInfo(server.getServerName(), server.isLocal(), server.isActive(), server.getUrl(),
                userProps);
    }

    /**
     * Creates a new properties object having the same property mapping
     * as the one passed in.
     * @param oldProps the original properties.
     * @return the properties created.
     */
    private Properties copyProperties(Properties oldProps) {
        Properties newProps = new Properties();
        // propertyNames also returns keys that exist only in the defaults of oldProps, and
        // getProperty resolves them, so defaults become plain entries in the copy.
        for (Enumeration props = oldProps.propertyNames(); props.hasMoreElements();) {
            String prop = (String) props.nextElement();
            newProps.setProperty(prop, oldProps.getProperty(prop));
        }
        return newProps;
    }

    /**
     * Not implemented.
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
