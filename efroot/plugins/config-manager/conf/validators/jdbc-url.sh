#!/bin/bash
# Config manager validator (run by ValidateConfig): reads the validation JSON on stdin, e.g.
# {"validatorId":"jdbc-url","value":"jdbc:derby:/data/db"}, and accepts (exit 0) a value of the
# form jdbc:<subprotocol>:<rest>; otherwise it prints why and exits 1.
value=$(sed -n 's/.*"value":"\(\([^"\\]\|\\.\)*\)".*/\1/p')
if [[ "$value" =~ ^jdbc:[A-Za-z0-9]+:.+ ]]; then
    echo "Valid JDBC URL"
else
    echo "Not a JDBC URL (jdbc:<subprotocol>:<location>): $value"
    exit 1
fi
