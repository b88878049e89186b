--liquibase formatted sql

--changeset product:initial-1
CREATE TABLE product_configuration (name VARCHAR(255) PRIMARY KEY, val VARCHAR(1000));
