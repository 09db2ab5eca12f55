({ hello: '{0} and {1}', deep: { key: 'nested' } })
