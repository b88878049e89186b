--liquibase formatted sql

--changeset product:changelog-1
CREATE TABLE account (id INT PRIMARY KEY, name VARCHAR(100));
INSERT INTO account (id, name) VALUES (1, 'admin');

--changeset product:changelog-2 failOnError:false
INSERT INTO missing_table (id) VALUES (1);
