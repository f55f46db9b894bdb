-- Creates the database and the account that server.json uses.
CREATE DATABASE IF NOT EXISTS dravevo_zms;
CREATE USER IF NOT EXISTS 'dravevo'@'localhost' IDENTIFIED BY 'dravevo';
CREATE USER IF NOT EXISTS 'dravevo'@'127.0.0.1' IDENTIFIED BY 'dravevo';
GRANT ALL PRIVILEGES ON dravevo_zms.* TO 'dravevo'@'localhost';
GRANT ALL PRIVILEGES ON dravevo_zms.* TO 'dravevo'@'127.0.0.1';
