package org.dravevo.zms;

import java.util.Objects;

public class ClientConfig
{
    /**
     * This is marked transient so the path is not written back into the file it describes.
     */
    public transient String configPath;
    public Server server;

    public ClientConfig()
    {
        this.server = new Server("", "", null);
    }

    public record Server(String url, String username, String encryptedPassword)
    {
        /**
         * Two servers are equal by url and username only, so a change to the stored password alone
         * does not make them different. The hash code follows the same two fields.
         */
        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof Server other && url.equals(other.url) && username.equals(other.username);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(url, username);
        }
    }
}
