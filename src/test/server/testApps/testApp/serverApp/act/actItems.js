// Writes and reads test_item rows through db: insert, list, update and delete.
(function (rias) {
    return function (method, request, response, db) {
        var q = db.open(request, response);
        try {
            q.execute('create table if not exists test_item (id int auto_increment primary key, name varchar(40),'
                + ' qty int, made datetime, photo blob)', null);
            q.execute('delete from test_item', null);
            var out = { inserted: q.insertRecord({ table: 'test_item', values: { name: request.getParameter('name'), qty: '2' } }) };
            var rs = q.query('select id, name, qty from test_item');
            rs.next();
            var id = String(rs.getInt('id'));
            out.row = { name: rs.getString('name'), qty: rs.getInt('qty') };
            out.updated = q.updateRecord({ table: 'test_item', sets: { qty: '5' }, _idDirty: id });
            rs = q.query('select qty from test_item');
            rs.next();
            out.qty = rs.getInt('qty');
            out.deleted = q.deleteRecord({ table: 'test_item', _idDirty: id });
            rs = q.query('select count(*) as n from test_item');
            rs.next();
            out.left = rs.getInt('n');
            return out;
        } finally {
            q.destroy();
        }
    };
})
