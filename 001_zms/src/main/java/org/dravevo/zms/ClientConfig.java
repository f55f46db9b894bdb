package org.dravevo.zms;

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
         * does not make them different.
         */
        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof Server && url.equals(((Server) obj).url) && username.equals(((Server) obj).username);
        }
    }
}
