CREATE TABLE IF NOT EXISTS person (id INT PRIMARY KEY, name VARCHAR(50) NOT NULL, city VARCHAR(50));
CREATE TABLE IF NOT EXISTS pet (id INT PRIMARY KEY, owner INT REFERENCES person(id), kind VARCHAR(20));
MERGE INTO person KEY (id) VALUES (1, 'Ada', 'Paris'), (2, 'Bob', 'Rome');
MERGE INTO pet KEY (id) VALUES (10, 1, 'cat'), (11, 2, 'dog');
