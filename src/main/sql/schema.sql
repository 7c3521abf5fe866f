-- Tables and procedures the library needs (MariaDB/MySQL)

-- Sequence table of DBUtils.getNextId: one row per name
CREATE TABLE SystemIdentity (
   siName         VARCHAR(64)  NOT NULL PRIMARY KEY,
   siNextId       INT          NOT NULL,
   siDesc         VARCHAR(255),
   siCreationUser VARCHAR(30),
   siUpdateUser   VARCHAR(30),
   siCreationDate DATE,
   siUpdateDate   DATE
);

-- DBUtils.getNextId(name, true): raises the name's id, or starts it at 1, and gives it as nextId
DELIMITER //
CREATE PROCEDURE GetNextId(IN name VARCHAR(64))
BEGIN
   INSERT INTO SystemIdentity (siNextId, siDesc, siCreationUser, siUpdateUser, siCreationDate,
                               siUpdateDate, siName)
   VALUES (1, 'description here', 'sysuser', 'sysuser', CURDATE(), CURDATE(), name)
   ON DUPLICATE KEY UPDATE siNextId = siNextId + 1;
   SELECT siNextId AS nextId FROM SystemIdentity WHERE siName = name;
END //
DELIMITER ;
