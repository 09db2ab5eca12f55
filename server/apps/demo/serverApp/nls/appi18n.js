// The demo app's messages; nested objects give dotted keys.
({
    hello: 'Hello, {0}!'
})
