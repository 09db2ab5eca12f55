({ escaped: true })
