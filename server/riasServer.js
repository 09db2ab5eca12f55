// Evaluated before every action, message file and required script: the rias handed to factories.
({})
