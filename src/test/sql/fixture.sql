-- Test fixture: the table Task that DatabaseProxyTest reads and tasks.dat loads into,
-- and routines that the tests call
CREATE TABLE Task (
   taskId   INT,
   taskName VARCHAR(50),
   dueDate  DATE
);

DELIMITER //
CREATE PROCEDURE AddTask()
BEGIN
   INSERT INTO Task (taskName) VALUES ('added');
END //
CREATE FUNCTION TaskCount() RETURNS INT
BEGIN
   RETURN (SELECT COUNT(*) FROM Task);
END //
DELIMITER ;
