-- Tables and procedures the library needs (MariaDB/MySQL)

-- Sequence table of DBUtils.getNextId: one row per name
CREATE TABLE IF NOT EXISTS SystemIdentity (
   siName         VARCHAR(64)  NOT NULL PRIMARY KEY,
   siNextId       INT          NOT NULL,
   siDesc         VARCHAR(255),
   siCreationUser VARCHAR(30),
   siUpdateUser   VARCHAR(30),
   siCreationDate DATE,
   siUpdateDate   DATE
);
