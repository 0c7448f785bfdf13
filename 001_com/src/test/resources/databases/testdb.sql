-- Test database of the JDBC connector tests, loaded into PostgreSQL and MariaDB by .ci/databases.sh
-- (plain SQL both accept). Orders per customer: Alice 150, Bob 70, Carol 60, Dave none.
CREATE TABLE customers (
  id INTEGER NOT NULL PRIMARY KEY,
  name VARCHAR(40) NOT NULL,
  city VARCHAR(40) NOT NULL
);
CREATE TABLE orders (
  id INTEGER NOT NULL PRIMARY KEY,
  customer_id INTEGER NOT NULL,
  amount INTEGER NOT NULL,
  FOREIGN KEY (customer_id) REFERENCES customers (id)
);
INSERT INTO customers (id, name, city) VALUES (1, 'Alice', 'Paris'), (2, 'Bob', 'Lyon'), (3, 'Carol', 'Paris'), (4, 'Dave', 'Nice');
INSERT INTO orders (id, customer_id, amount) VALUES (10, 1, 100), (11, 1, 50), (12, 2, 70), (13, 3, 20), (14, 3, 30), (15, 3, 10);
